// Stand-in for Google Mobile Ads' AdView. The ad SDK is not rebuilt here, so this is
// a placeholder banner: the word "Ad", centred, 320x50 dp like a standard banner. Dark text on
// light grey keeps it readable in every theme and in screenshots.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, while the SDK's AdView is a ViewGroup and its loadAd takes an AdRequest.
 */
public class AdView extends TextView {
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    // How many ads were asked for; a placeholder loads nothing.
    public int loadCount;

    public void loadAd() {
        loadCount++;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Banner size unless the parent fixes it (e.g. match_parent width).
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize(Math.round(BANNER_WIDTH_DP * density), widthMeasureSpec);
        int height = resolveSize(Math.round(BANNER_HEIGHT_DP * density), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
