/*
 * Shows a dialog with two checkboxes whose starting values come from LetsApplication.store.
 * Clicking a checkbox only changes a local variable. On confirm, each value that differs from the
 * store is tracked, written back and, for the sensitive-content choice alone, passed to the
 * Listener. Both buttons end in dismiss(), which calls onDismissed afterwards, so
 * onSensitiveToggled always comes first when it is sent.
 */
package app.play

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import analytics2.EventParams
import analytics2.EventTracker
import app.pages.BaseSwipeBackFragment
import world.letsgo.booster.android.application.LetsApplication

class PlaySettingsDialog: BaseSwipeBackFragment() {
	interface Listener {
		fun onDismissed()
		fun onSensitiveToggled(checked: Boolean)
	}

	companion object

	fun newInstance(): PlaySettingsDialog {
		return PlaySettingsDialog()
	}

	private var listener: Listener? = null

	fun setListener(listener: Listener) {
		this.listener = listener
	}

	override fun getContentView(): View? {
		return null
	}

	override fun initView(view: View, savedInstanceState: Bundle?) {
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// With no attached activity, no builder is made and the base dialog from super is
		// returned.
		activity?.let {
			// show top entrance in main page
			var showTopEntrance = LetsApplication.store.getBoolean("HomeTopShowPlayEntrance", true)
			// show sensitive contents
			var showSensitiveContent = LetsApplication.store.getBoolean("ShowSensitiveContent", true)
			// alert dialog
			val builder = AlertDialog.Builder(it).apply {
				setTitle("设置")
				val items = arrayOf("主页面置顶显示", "敏感内容推送")
				val checked = booleanArrayOf(showTopEntrance, showSensitiveContent)
				// The index which follows the items order, so 0 is the first checkbox and 1 the
				// second; picks stay local until confirm.
				setMultiChoiceItems(items, checked) { _, which, isChecked ->
					when (which) {
						0 -> showTopEntrance = isChecked
						1 -> showSensitiveContent = isChecked
					}
				}
				setNegativeButton("取消") {_, _ -> dismiss()}
				setPositiveButton("确认") {_, _ ->
					// top entrance
					if (showTopEntrance != LetsApplication.store.getBoolean("HomeTopShowPlayEntrance", true)) {
						EventParams().apply {
							put("Action", "Main")
							put("Result", showTopEntrance)
							EventTracker.trackEvent(this, 3, "Play_Setting_Result")
						}
						// store to the preferences
						LetsApplication.store.putBoolean("HomeTopShowPlayEntrance", showTopEntrance)
					}
					// sensitive contents
					if (showSensitiveContent != LetsApplication.store.getBoolean("ShowSensitiveContent", true)) {
						EventParams().apply {
							put("Action", "Sensitive")
							put("Result", showSensitiveContent)
							EventTracker.trackEvent(this, 3, "Play_Setting_Result")
						}
						// store to the preferences
						LetsApplication.store.putBoolean("ShowSensitiveContent", showSensitiveContent)
						// callback
						listener?.onSensitiveToggled(showSensitiveContent)
					}
					dismiss()
				}
			}
			return builder.create()
		}
		return super.onCreateDialog(savedInstanceState)
	}

	/**
	 * Any listener set with setListener hears onDismissed after whatever the positive button
	 * saved.
	 */
	override fun dismiss() {
		super.dismiss()
		listener?.onDismissed()
	}

	override fun getLogTag(): String {
		return "play-settings"
	}
}
