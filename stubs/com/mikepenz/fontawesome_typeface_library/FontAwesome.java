// Stand-in for the FontAwesome typeface of Android-Iconics: only the icon names the app uses.
// IconicsDrawable draws the same placeholder for each.
package com.mikepenz.fontawesome_typeface_library;

public class FontAwesome {
    /**
     * These constants carry no glyph characters, unlike the library's Icon.
     */
    public enum Icon {
        faw_bars,
        faw_bell,
        faw_cloud_upload,
        faw_comment,
        faw_exclamation_triangle,
        faw_history,
        faw_hourglass_start,
        faw_info,
        faw_lightbulb_o,
        faw_magic,
        faw_paint_brush,
        faw_random,
        faw_search,
        faw_sort_alpha_asc,
        faw_thumbs_up,
        faw_toggle_off,
        faw_unlock,
        faw_usd
    }
}
