/*
 * Draws black 56dp-tall bars for the bottom and top edges of a screen, each sized to sit clear of
 * the system bars. BottomBarContent lays out whatever row content the caller passes, spread to
 * both ends. TopBar shows an avatar, a title and an optional subtitle on the left, with a close
 * icon on the right that calls the given callback.
 */
package io.intercom.android.sdk.post

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.survey.ui.components.CircularAvatar
import io.intercom.android.sdk.ui.R
import io.intercom.android.sdk.ui.theme.IntercomTheme

/**
 * The caller's modifier comes first in the chain, so its effects apply outside the full-width
 * black bar and its padding.
 */
@Composable
fun BottomBarContent(
    modifier: Modifier,
    content: @Composable (RowScope.() -> Unit),
) {
    // The background is applied before the inset padding, so the black fill also covers the
    // navigation bar area, and the 56dp height holds only the content. With a 48dp navigation bar
    // inset, the bar is 104dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black)
            .navigationBarsPadding()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        content = content,
    )
}

@Composable
private fun TopBar(
    modifier: Modifier,
    avatar: Avatar,
    title: String,
    subtitle: String,
    onCloseClick: () -> Unit,
) {
    // The modifier order matches the bottom bar, with the status bar inset added above the 56dp
    // content row instead of below it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black)
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The avatar and text are grouped in an inner row, so SpaceBetween pushes only the close
        // icon to the far end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularAvatar(
                avatar,
                Color.White,
                32.dp,
            )
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(
                    text = title,
                    color = Color.White,
                    style = IntercomTheme.typography.type04Point5,
                )
                // Subtitle line is only shown when there is something to display
                if (subtitle.isNotBlank()) {
                    // isNotBlank treats a whitespace-only subtitle as empty, so the title then
                    // sits alone beside the avatar.
                    Text(
                        text = subtitle,
                        color = Color.White,
                        style = IntercomTheme.typography.type05,
                    )
                }
            }
        }

        // Only the icon itself responds to taps, so the touch area is the size of the drawable.
        Icon(
            painter = painterResource(R.drawable.intercom_ic_close),
            contentDescription = stringResource(id = io.intercom.android.sdk.R.string.intercom_dismiss),
            modifier = Modifier.clickable(onClick = onCloseClick),
            tint = Color.White,
        )
    }
}
