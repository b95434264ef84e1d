/*
 * Lays out one fit-list row. The fit name takes all remaining width and is cut with an ellipsis,
 * so the ship name after it, looked up by id in the shared game data and drawn in the secondary
 * content colour, stays whole.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ixlavik.FittingContext

/**
 * A row of the fit list: the fit's name, and after it the name of its ship.
 */
@Composable
fun FitListItem(
    fitName: String,
    shipTypeId: Int,
    modifier: Modifier = Modifier,
) {
    // An id with no known ship type shows "Unknown ship" rather than an empty label.
    val shipName = FittingContext.eveData.shipTypeOrNull(shipTypeId)?.name ?: "Unknown ship"
    Row(
        modifier = modifier.padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(fitName, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            text = shipName,
            modifier = Modifier.padding(start = IxlavikTheme.spacing.small),
            color = IxlavikTheme.colors.base().secondaryContent,
            maxLines = 1,
        )
    }
}
