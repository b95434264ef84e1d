/*
 * Supplies what drone rows share: the contract a drone group's row content implements, the unit
 * labels for bay volume and bandwidth, the clipboard parser for pasting a drone group, and the
 * text of a resource's use. resourceUseText yields both the "used/total unit" text and whether the
 * use stays within the total, and withValidUsageStyle takes those two parts to color the text when
 * the total is exceeded.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.widgets.GridScope

import eve.data.DroneType
import eve.data.EveData

import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.utils.collectAsState

/**
 * Draws the cells of a drone group's row.
 */
interface DroneSlotContentProvider {

    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        droneGroup: DroneGroup,
        carousel: Carousel<CarouselDroneType>?,
        toggleActive: () -> Unit,
    )
}

/**
 * The unit of the drone bay's volume.
 */
val droneCapacityLabel = "m³"

/**
 * The unit of the drone bandwidth.
 */
val droneBandwidthLabel = "Mbit/s"

/**
 * The drone group, with its amount if given, that the clipboard's text names.
 */
internal val pasteDroneTypes: EveData.(String) -> Pair<DroneType, Int?>? = ::droneGroupAndAmountFromClipboardText

/**
 * How much of [resource] the fit uses, out of its total, in [unit], e.g. "25/50 m³"; and whether
 * the use is within the total.
 */
@Composable
fun resourceUseText(resource: Fit.Resource<*>, unit: String): Pair<String, Boolean> {
    // Resource is star-projected, so both values are read as Number and widened to Double; the
    // resource's flows must hold numbers.
    val used = (resource.used.collectAsState().value as Number).toDouble()
    val total = (resource.total.collectAsState().value as Number).toDouble()
    // A use equal to the total still counts as valid: used 50 of 50 with "m³" gives "50/50 m³" and
    // true, while used 50.5 gives "50.5/50 m³" and false.
    return "${fittingValueText(used)}/${fittingValueText(total)} $unit" to (used <= total)
}

/**
 * [text], in [errorColor] if it is not [isValid].
 */
fun withValidUsageStyle(text: String, isValid: Boolean, errorColor: Color): AnnotatedString =
    if (isValid) AnnotatedString(text) else buildAnnotatedString {
        withStyle(SpanStyle(color = errorColor)) { append(text) }
    }
