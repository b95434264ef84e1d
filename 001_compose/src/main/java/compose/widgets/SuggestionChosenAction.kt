/*
 * Records whether a suggestion was chosen by click or key shortcut.
 */
package compose.widgets

import compose.input.KeyShortcut

public sealed class SuggestionChosenAction {
    public data object Click : SuggestionChosenAction()
    public class KeyPressed(public val shortcut: KeyShortcut) : SuggestionChosenAction()
}
