/*
 * Maps each filter type to the name of its GL effect as a string, through one switch with no
 * default branch. The names follow a GL…Effect pattern but are not derived from the enum names.
 * Each is written out with its own spelling, so a new filter needs its own case. touch has an
 * empty body.
 */
package com.le.video.camcorder;

public final class FilterEffects
{
    /**
     * Empty; a call does no more than initialize the class if needed and take and release the
     * class lock.
     */
    public static synchronized void touch() {
    }
    
    /**
     * Returns null for any FilterType constant without a case below. It throws
     * NullPointerException when filterType is null, since a switch on a null enum throws. Names
     * are returned exactly as written; for example, FITLER_EIGHTIES gives GL80sEffect.
     */
    public static String getEffectName(final FilterType filterType) {
        String s = null;
        switch (filterType) {
            case FILTER_NORMAL: {
                s = "GLNormalEffect";
                break;
            }
            case FILTER_SWEET: {
                s = "GLSweetEffect";
                break;
            }
            case FITLER_CLASSIC_LOMO: {
                s = "GLClassicLomoEffect";
                break;
            }
            case FILTER_WHITEN: {
                s = "GLWhitenEffect";
                break;
            }
            case FILTER_LOMO: {
                s = "GLLomoEffect";
                break;
            }
            case FITLER_BEAUTY: {
                s = "GLBeautyEffect";
                break;
            }
            case FITLER_EIGHTIES: {
                s = "GL80sEffect";
                break;
            }
            case FILTER_LIGHT: {
                s = "GLLightEffect";
                break;
            }
            case FITLER_COOL: {
                s = "GLCoolEffect";
                break;
            }
            case FILTER_NATURE: {
                s = "GLNatureEffect";
                break;
            }
            case FILTER_LIGHT_1: {
                s = "GLLight_1Effect";
                break;
            }
            case FITLER_JAPAN: {
                s = "GLJapanEffect";
                break;
            }
            case FITLER_PORTRAIT_1: {
                s = "GLPortrait_1Effect";
                break;
            }
            case FITLER_FILM: {
                s = "GLFilmEffect";
                break;
            }
            case FITLER_FLEET_TIME: {
                s = "GLFleetTimeEffect";
                break;
            }
            case FITLER_FRESH_1: {
                s = "GLFresh_1Effect";
                break;
            }
            case FILTER_SWEET_1: {
                s = "GLSweet_1Effect";
                break;
            }
            case FITLER_BEAUTY_1: {
                s = "GLBeauty_1Effect";
                break;
            }
            case FILTER_JAPAN_1: {
                s = "GLJapan_1Effect";
                break;
            }
            case FITLER_BLACK_WHITE_1: {
                s = "GLBLackWhite_1Effect";
                break;
            }
            case FITLER_DEFAULT_COLOR: {
                s = "GLDefaultColorEffect";
                break;
            }
            case FILTER_VALENCIA: {
                s = "GLValenciaEffect";
                break;
            }
            case FITLER_HOPE_FOR_FLOWERS: {
                s = "GLHopeForFlowersEffect";
                break;
            }
            case FILTER_SOFT_LIGHT: {
                s = "GLSoftLightEffect";
                break;
            }
        }
        return s;
    }
}
