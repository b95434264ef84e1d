/*
 * Formats a thrust value with asThrust, showing a sign when asked.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.asThrust

internal object PropmodThrustFormat {

    operator fun invoke(value: Double, withSign: Boolean): String =
        value.asThrust(showSign = withSign)

}
