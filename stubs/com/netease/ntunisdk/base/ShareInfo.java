/* Stand-in for the plug-in host framework (not part of this project): what the game asks to share. */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo {
    public static final String TYPE_TEXT = "TYPE_TEXT";
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    public static final String TYPE_VIDEO = "TYPE_VIDEO";
    public static final String TYPE_LINK = "TYPE_LINK";
    public static final String TYPE_MINI_PROGRAM = "TYPE_MINI_PROGRAM";

    private String type = "";
    private String title = "";
    private String text = "";
    private String desc = "";
    private String link = "";
    private String image = "";
    private String shareThumb = "";
    private String videoUrl = "";
    private String tag = "";
    private String extJson = "";
    private int shareChannel;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getShareThumb() { return shareThumb; }
    public void setShareThumb(String shareThumb) { this.shareThumb = shareThumb; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getExtJson() { return extJson; }
    public void setExtJson(String extJson) { this.extJson = extJson; }
    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }

    public static JSONObject obj2Json(ShareInfo info) {
        JSONObject json = new JSONObject();
        if (info == null) {
            return json;
        }
        try {
            json.put("type", info.type).put("title", info.title).put("text", info.text)
                    .put("desc", info.desc).put("link", info.link).put("image", info.image)
                    .put("shareThumb", info.shareThumb).put("videoUrl", info.videoUrl)
                    .put("tag", info.tag).put("extJson", info.extJson).put("shareChannel", info.shareChannel);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return obj2Json(this).toString();
    }
}
