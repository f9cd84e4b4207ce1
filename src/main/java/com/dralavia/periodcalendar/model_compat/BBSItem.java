/*
 * Holds the texts of the forum teaser card: the forum's name and link, and for each of a hot topic
 * and a new topic its avatar, author, title, text, view count, reply count and link. Every field
 * starts as "" and every setter turns null into "", so every getter returns a non-null string and
 * the card can set text or compare values without null checks.
 */
package com.dralavia.periodcalendar.model_compat;

/**
 * The forum teaser card: the forum's name and link, and one hot and one new topic. Texts default
 * to "" so the card never reads null.
 */
public class BBSItem {
    private String forumName = "";
    private String forumUrl = "";
    private String hotAvatar = "";
    private String hotUsername = "";
    private String hotTitle = "";
    private String hotText = "";
    /**
     * View and reply counts are stored as text and shown as given; this class never parses them,
     * and "" means no value rather than zero.
     */
    private String hotViews = "";
    private String hotReplies = "";
    private String hotUrl = "";
    /**
     * The news fields mirror the hot fields one to one for the second topic, so a field added to
     * one group needs its twin in the other.
     */
    private String newsAvatar = "";
    private String newsUsername = "";
    private String newsTitle = "";
    private String newsText = "";
    private String newsViews = "";
    private String newsReplies = "";
    private String newsUrl = "";

    public String getForumName() {
        return forumName;
    }

    public void setForumName(String forumName) {
        // Null becomes "" here, the same rule every setter below follows; passing null therefore
        // clears a field rather than leaving its old value.
        this.forumName = forumName == null ? "" : forumName;
    }

    public String getForumUrl() {
        return forumUrl;
    }

    public void setForumUrl(String forumUrl) {
        this.forumUrl = forumUrl == null ? "" : forumUrl;
    }

    public String getHotAvatar() {
        return hotAvatar;
    }

    public void setHotAvatar(String hotAvatar) {
        this.hotAvatar = hotAvatar == null ? "" : hotAvatar;
    }

    public String getHotUsername() {
        return hotUsername;
    }

    public void setHotUsername(String hotUsername) {
        this.hotUsername = hotUsername == null ? "" : hotUsername;
    }

    public String getHotTitle() {
        return hotTitle;
    }

    public void setHotTitle(String hotTitle) {
        this.hotTitle = hotTitle == null ? "" : hotTitle;
    }

    public String getHotText() {
        return hotText;
    }

    public void setHotText(String hotText) {
        this.hotText = hotText == null ? "" : hotText;
    }

    public String getHotViews() {
        return hotViews;
    }

    public void setHotViews(String hotViews) {
        this.hotViews = hotViews == null ? "" : hotViews;
    }

    public String getHotReplies() {
        return hotReplies;
    }

    public void setHotReplies(String hotReplies) {
        this.hotReplies = hotReplies == null ? "" : hotReplies;
    }

    public String getHotUrl() {
        return hotUrl;
    }

    public void setHotUrl(String hotUrl) {
        this.hotUrl = hotUrl == null ? "" : hotUrl;
    }

    public String getNewsAvatar() {
        return newsAvatar;
    }

    public void setNewsAvatar(String newsAvatar) {
        this.newsAvatar = newsAvatar == null ? "" : newsAvatar;
    }

    public String getNewsUsername() {
        return newsUsername;
    }

    public void setNewsUsername(String newsUsername) {
        this.newsUsername = newsUsername == null ? "" : newsUsername;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle == null ? "" : newsTitle;
    }

    public String getNewsText() {
        return newsText;
    }

    public void setNewsText(String newsText) {
        this.newsText = newsText == null ? "" : newsText;
    }

    public String getNewsViews() {
        return newsViews;
    }

    public void setNewsViews(String newsViews) {
        this.newsViews = newsViews == null ? "" : newsViews;
    }

    public String getNewsReplies() {
        return newsReplies;
    }

    public void setNewsReplies(String newsReplies) {
        this.newsReplies = newsReplies == null ? "" : newsReplies;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl == null ? "" : newsUrl;
    }
}
