/*
 * Holds the title, content, image and background resources for one onboarding page. forStep maps a
 * page index to the matching step constant and fills in that step's resources, and getPageCount
 * reports how many steps exist, four here, so callers can build pages 0 to 3.
 */
package com.dortevia.autoredial;

import android.content.Context;

public class GuidePage {

    public int contentRes = -1;
    public int titleRes = -1;
    public int imageRes = -1;
    /**
     * Every page keeps this background, since no case in forStep changes it.
     */
    public int backgroundColorRes = R.color.windowBackground;

    public static final int getPageCount() {
        return GuideStep.values().length;
    }

    /**
     * The step indexes values() directly, so any value outside 0..3 throws
     * ArrayIndexOutOfBoundsException; for example, step 2 yields START's strings and image.
     */
    public static final GuidePage forStep(Context context, int step) {

        GuidePage instance = new GuidePage();

        switch (GuideStep.values()[step]) {
            case PERMISSION:
                instance.contentRes = R.string.st_tip_content_permission;
                instance.titleRes = R.string.st_tip_title_permission;
                instance.imageRes = R.drawable.guide_permission;
                break;
            case SETTING:
                instance.contentRes = R.string.st_tip_content_setting;
                instance.titleRes = R.string.st_tip_title_setting;
                instance.imageRes = R.drawable.guide_setting;
                break;
            case START:
                instance.contentRes = R.string.st_tip_content_start;
                instance.titleRes = R.string.st_tip_title_start;
                instance.imageRes = R.drawable.guide_start;
                break;
            case END:
                instance.contentRes = R.string.st_tip_content_end;
                instance.titleRes = R.string.st_tip_title_end;
                instance.imageRes = R.drawable.guide_end;
                break;
        }

        return instance;
    }

    private enum GuideStep {
        PERMISSION(0),
        SETTING(1),
        START(2),
        END(3);

        private final int code;

        GuideStep(int code) {
            this.code = code;
        }
    }
}
