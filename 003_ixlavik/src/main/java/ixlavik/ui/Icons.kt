/*
 * Supplies composable icons for the fitting UI. State-to-icon mappers turn a module state or a
 * boolean into one of four state icons, and all four draw through ItemStateIconImpl: one XML
 * resource, tinted with a fixed color. The Info, Search and Menu icons take their vectors from
 * IxlavikTheme.iconStyle.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import ixlavik.fitting.Module

object Icons {
    
    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) {
        when (state) {
            Module.State.OFFLINE -> OfflineItem(modifier)
            Module.State.ONLINE -> OnlineItem(modifier)
            Module.State.ACTIVE -> ActiveItem(modifier)
            Module.State.OVERLOADED -> OverloadedItem(modifier)
        }
    }
    
    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) {
        // A drone group has only two looks: inactive shows the online icon rather than the offline
        // one.
        when (isActive) {
            true -> ActiveItem(modifier)
            false -> OnlineItem(modifier)
        }
    }
    
    @Composable
    fun FitItemEnabledState(isEnabled: Boolean, modifier: Modifier = Modifier) {
        // Unlike drone groups, a disabled fit item shows the offline icon.
        when (isEnabled) {
            true -> ActiveItem(modifier)
            false -> OfflineItem(modifier)
        }
    }
    
    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) {
        // Each state icon is a separate XML resource with its own RGB tint, so the states differ
        // in both shape and color.
        ItemStateIconImpl(
            "icons/item_offline.xml",
            "Module is offline",
            Color(209, 66, 44),
            modifier
        )
    }
    
    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            "icons/item_online.xml",
            "Module is online",
            Color(180, 170, 80),
            modifier
        )
    }
    
    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            "icons/item_active.xml",
            "Module is active",
            Color(0, 170, 0),
            modifier
        )
    }
    
    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl(
            "icons/item_overloaded.xml",
            "Module is overloaded",
            Color(219, 115, 76),
            modifier
        )
    }
    
    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(imageVector = IxlavikTheme.iconStyle.Info, contentDescription = contentDescription, modifier = modifier)
    }
    
    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(
            imageVector = IxlavikTheme.iconStyle.Search,
            contentDescription = contentDescription,
            modifier = modifier
        )
    }
    
    /**
     * This is read once, when the Icons object is first initialized. Later changes to
     * IxlavikTheme.iconStyle do not reach it, whereas Info and Search read the style each time
     * they compose.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu
    
    @Composable
    fun Menu(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(MenuImageVector, contentDescription, modifier)
    }
}

/**
 * painterResource loads the vector by path. ContentScale.Fit scales it to fit the modifier's
 * bounds while keeping its aspect ratio. ColorFilter.tint defaults to SrcIn blending, so the drawn
 * shape takes the given color.
 */
@Composable
private fun ItemStateIconImpl(resourcePath: String, contentDescription: String, color: Color, modifier: Modifier) {
    Image(
        painter = painterResource(resourcePath),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(color)
    )
}
