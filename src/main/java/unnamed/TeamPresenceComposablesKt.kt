/*
 * A composable that places a 36 dp wide spacer above the team presence avatars inside a Column.
 * The caller's modifier goes to the Column only.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.views.holder.TeamPresenceAvatars
import io.intercom.android.sdk.views.holder.TeamPresenceState

@Composable
fun TeamPresenceRow(
    modifier: Modifier = Modifier,
    teamPresenceState: TeamPresenceState
) {
    Column(
        modifier = modifier
    ) {
        Spacer(
            modifier = Modifier
                .width(36.dp)
        )
        // The avatars are drawn from the state the caller passes in.
        TeamPresenceAvatars(teamPresenceState)
    }
}
