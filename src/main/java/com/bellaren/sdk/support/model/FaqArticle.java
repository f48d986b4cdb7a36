/*
 * Plain data holder for one FAQ article; toString prints only the id and title, leaving body,
 * language and key out.
 */
package com.bellaren.sdk.support.model;

public class FaqArticle {

    public long articleId;
    public String title;
    public String body;
    public String language;
    public String key;

    @Override
    public String toString() {
        return "FaqArticle{" +
                "articleId=" + articleId +
                ", title='" + title + '\'' +
                '}';
    }
}
