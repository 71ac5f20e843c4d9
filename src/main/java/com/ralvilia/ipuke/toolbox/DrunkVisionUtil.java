package com.ralvilia.ipuke.toolbox;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Keeps the screen's content view and the layout laid over it for a blurred, "drunk" view of it.
 */
public class DrunkVisionUtil {

    private View mContent;
    private RelativeLayout mBlurContainer;

    public DrunkVisionUtil(View content, RelativeLayout blurContainer) {
        mContent = content;
        mBlurContainer = blurContainer;
    }
}
