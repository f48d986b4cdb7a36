/*
 * Plain data holder for a FAQ section together with the articles it contains.
 */
package com.bellaren.sdk.support.model;

import java.util.ArrayList;
import java.util.List;

public class FaqSection {

    public long sectionId;
    public String title;
    public String key;
    /**
     * Starts as an empty list, so toString can call size() safely unless the field is later set to
     * null.
     */
    public List<FaqArticle> articles = new ArrayList<>();

    @Override
    public String toString() {
        return "FaqSection{" +
                "sectionId=" + sectionId +
                ", title='" + title + '\'' +
                ", articles=" + articles.size() +
                '}';
    }
}
