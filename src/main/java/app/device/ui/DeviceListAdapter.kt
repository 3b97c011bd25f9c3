/*
 * Binds a fixed list of DeviceInfo to LinearItemBinding rows. Each row's icon, icon background,
 * name and row background depend on one of three cases: the current device, a device that passes
 * deviceIsValid, or any other entry. Entries of the last kind use a placeholder icon and name, and
 * these differ at position 1 from every other position. A row click passes the bound position and
 * entry to the listener set through setOnDeviceClickListener, if one is set.
 */
package app.device.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LinearItemBinding
import world.letsgo.booster.android.R
import world.letsgo.booster.android.data.bean.DeviceInfo
import world.letsgo.booster.android.data.bean.deviceIsValid

class DeviceListAdapter(
    private val mDeviceInfoList: List<DeviceInfo>,
) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

    private var listener: OnDeviceClickListener? = null

    interface OnDeviceClickListener {
        fun onDeviceClick(position: Int, deviceInfo: DeviceInfo)
    }

    fun setOnDeviceClickListener(listener: OnDeviceClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val binding = LinearItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DeviceViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return mDeviceInfoList.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        bindDeviceInfo(holder, position)
    }

    private fun bindDeviceInfo(holder: DeviceViewHolder, position: Int) {
        // This guards the index lookup below. With an empty list getItemCount is 0, so no bind is
        // requested in the first place.
        if (this.mDeviceInfoList.size < 1) return

        val deviceInfo = mDeviceInfoList[position]

        holder.icon.apply {
            // The current device always gets q0 on an m background, whatever deviceIsValid
            // returns.
            if (deviceInfo.isCurrentDevice) {
                setImageDrawable(ContextCompat.getDrawable(holder.icon.context, R.drawable.q0))
                background = ContextCompat.getDrawable(holder.icon.context, R.drawable.m)
            } else {
                if (deviceInfo.deviceIsValid()) {
                    setImageDrawable(
                        if (deviceInfo.isMobile) ContextCompat.getDrawable(
                            holder.icon.context, R.drawable.q0
                        ) else ContextCompat.getDrawable(
                            holder.icon.context, R.drawable.m0
                        )
                    )
                } else {
                    // For example, an entry that is neither current nor valid gets i0 and the name
                    // Y1 at position 1, and h0 with Z1 at position 0 or 2.
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            holder.icon.context,
                            if (position == 1)
                                R.drawable.i0
                            else
                                R.drawable.h0
                        )
                    )
                }
                background = ContextCompat.getDrawable(
                    holder.icon.context, if (deviceInfo.deviceIsValid()) R.drawable.m else R.drawable.W1
                )
            }
        }

        holder.nameView.apply {
            // Only valid entries that are not the current device show their own deviceName.
            text = if (deviceInfo.isCurrentDevice) context.getString(R.string.X1) else {
                if (deviceInfo.deviceIsValid()) deviceInfo.deviceName else context.getString(
                    if (position == 1) R.string.Y1
                    else R.string.Z1
                )
            }
        }

        holder.container.apply {
            // Only current or valid rows get the n background. Other rows get the container's
            // original background back.
            if (deviceInfo.isCurrentDevice || deviceInfo.deviceIsValid()) {
                background = ContextCompat.getDrawable(holder.container.context, R.drawable.n)
            } else {
                background = holder.containerBackground
            }
        }

        // The position passed is the one captured at bind time, not one looked up at click time.
        holder.container.setOnClickListener { listener?.onDeviceClick(position, deviceInfo) }

    }

    class DeviceViewHolder(itemView: LinearItemBinding) : RecyclerView.ViewHolder(itemView.root) {
        val container = itemView.container
        /**
         * This is read once when the holder is created, before any bind sets n, so it keeps the
         * inflated background that recycled rows are reset to.
         */
        val containerBackground = itemView.container.background
        val icon = itemView.iconView
        val nameView = itemView.titleView
    }
}
