/*
 * Static conversions among grams, ounces and pounds, each a single float multiplication by a fixed
 * factor.
 */
package com.mt.jpos.utils;

public class WeightConvert {
    public static float fromGramsToOunces(float g) {
        final float g2o = 0.03527396f;
        return g2o*g;
    }

    public static float fromGramsToPounds(float g) {
        final float g2p = 0.002204623f;
        return g2p*g;
    }

    /**
     * Sixteen ounces make a pound, so 8 oz gives 8 * 0.0625 = 0.5 lb.
     */
    public static float fromOuncesToPounds(float oz) {
        final float oz2p = 0.0625f;
        return oz2p*oz;
    }

    public static float fromOuncesToGrams(float oz) {
        final float oz2g = 28.34952f;
        return oz2g*oz;
    }

    public static float fromPoundsToOunces(float p) {
        final float p2oz = 16.0f;
        return p2oz*p;
    }

    public static float fromPoundsToGrams(float p) {
        // 2 lb gives about 907.18 g, within float precision.
        final float p2g = 453.5924f;
        return p2g*p;
    }
}
