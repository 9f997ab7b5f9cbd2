/*
 * Holds one advertisement's details as public mutable fields with no validation and only Java's
 * default values, so callers fill and read them directly. Its toString writes the fields as
 * label-value pairs for logs.
 */
package com.fentedex.sdk.advertisement;

public class AdData {
    public int id;
    public String title;
    public String packageName;
    public String description;
    public String logoURL;
    public String bannerURL;
    public String url;
    public String category;
    public String rating;
    public String downloadCount;
    public int reviewCount;
    public long showTime;
    public String buttonText;
    public int showCount;
    public boolean isLionProduct;
    public boolean isTop;
    public String feature;

    /**
     * Leaves out id; null string fields print as the text null, and unset primitives print their
     * defaults, such as 0 for showCount or false for isTop.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("packageName: ");
        sb.append(packageName);
        sb.append(" title: ");
        sb.append(title);
        sb.append(" descrption: ");
        sb.append(description);
        sb.append(" url: ");
        sb.append(url);
        sb.append(" logoURL: ");
        sb.append(logoURL);
        sb.append(" bannerURL: ");
        sb.append(bannerURL);
        sb.append(" showCount: ");
        sb.append(showCount);
        sb.append(" isLionProduct: ");
        sb.append(isLionProduct);
        sb.append(" rating: ");
        sb.append(rating);
        sb.append(" reviewCount: ");
        sb.append(reviewCount);
        sb.append(" downloadCount: ");
        sb.append(downloadCount);
        sb.append(" category: ");
        sb.append(category);
        sb.append(" showTime: ");
        sb.append(showTime);
        sb.append(" buttonText: ");
        sb.append(buttonText);
        sb.append(" isTop: ");
        sb.append(isTop);
        sb.append(" feature: ");
        sb.append(feature);

        // Pairs are joined by single spaces, e.g. "packageName: a title: b descrption: ...",
        // ending with the feature value and no trailing separator.
        return sb.toString();
    }
}
