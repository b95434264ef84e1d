/*
 * Holds implant-row composables created once: a suggestion item that shows the implant's name and
 * ignores the text passed with it, and the labelled row of an empty implant slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ImplantType

object ImplantsComposableSingletons {

    // Implant selector item content that shows the implant's name
    internal val ImplantSuggestedItemName: @Composable RowScope.(ImplantType, String) -> Unit = { implantType: ImplantType, _: String ->
        Text(implantType.name)
    }

    /**
     * Row content for an implant slot holding nothing, shown as a single label.
     */
    internal val EmptyImplantSlotRowContent: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent("Empty Implant Slot")
    }

}
