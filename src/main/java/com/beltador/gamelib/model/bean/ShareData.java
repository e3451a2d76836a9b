/*
 * Share request data: text, title, description, web URL, image sources, a type code, routing
 * strings such as sceneCode, mediaChannel and handleId, and an isWebShare flag. It is a mutable
 * holder with no logic or JSON annotations. sceneCode and mediaChannel have no getter or setter,
 * so they are reached only through their public fields.
 */
package com.beltador.gamelib.model.bean;

public class ShareData {
    public int type;
    public String sceneCode;
    public String text;
    public String description;
    public String thumbImageUrl;
    public String picturePath;
    /**
     * The setter and getter pass the same array reference, so changes a caller makes to the array
     * show through this bean.
     */
    public String[] imageList;
    public String title;
    public String webUrl;
    /**
     * The accessors isWebShare() and setWebShare name the bean property webShare, not isWebShare.
     */
    public boolean isWebShare;
    public String mediaChannel;
    /**
     * A plain int id, separate from the String handleId.
     */
    public int shareId;
    public String superSection;
    public String superTopic;
    public String handleId;

    public String getDescription() {
        return description;
    }

    public String getHandleId() {
        return handleId;
    }

    public String[] getImageList() {
        return imageList;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public int getShareId() {
        return shareId;
    }

    public String getSuperSection() {
        return superSection;
    }

    public String getSuperTopic() {
        return superTopic;
    }

    public String getText() {
        return text;
    }

    public String getThumbImageUrl() {
        return thumbImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isWebShare() {
        return isWebShare;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHandleId(String handleId) {
        this.handleId = handleId;
    }

    public void setImageList(String[] imageList) {
        this.imageList = imageList;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public void setSuperSection(String superSection) {
        this.superSection = superSection;
    }

    public void setSuperTopic(String superTopic) {
        this.superTopic = superTopic;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setThumbImageUrl(String thumbImageUrl) {
        this.thumbImageUrl = thumbImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWebShare(boolean webShare) {
        isWebShare = webShare;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
