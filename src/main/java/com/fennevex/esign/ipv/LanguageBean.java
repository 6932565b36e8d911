/*
 * Holds one set of capture settings and per-language script text as plain strings. Each field has
 * a getter and a setter, and nothing is validated or parsed. Values that look numeric, such as the
 * count, the intervals and the byte limit, stay as text, so callers must convert them. ScriptData
 * pairs one language with one script. It is an inner class, so each instance belongs to an
 * enclosing LanguageBean.
 */
package com.fennevex.esign.ipv;

import java.io.Serializable;

public class LanguageBean implements Serializable{

    private String stopInterval;
    private String confirm_btn_url;
    private String upload_btn_utl;
    private String count;
    private String maxVideo;
    /**
     * Array of language and script pairs. It stays null until setScriptData is called.
     */
    private ScriptData[] scriptData;
    private String imgInterval;
    private String trxnno;
    private String max_vid_size_bytes;

    public String getVid_size_validate_msg() {
        return vid_size_validate_msg;
    }

    public void setVid_size_validate_msg(String vid_size_validate_msg) {
        this.vid_size_validate_msg = vid_size_validate_msg;
    }

    private String vid_size_validate_msg;
    public String getMax_vid_size_bytes() {
        return max_vid_size_bytes;
    }

    public void setMax_vid_size_bytes(String max_vid_size_bytes) {
        this.max_vid_size_bytes = max_vid_size_bytes;
    }

    public String getTrxnno() {
        return trxnno;
    }

    public void setTrxnno(String trxnno) {
        this.trxnno = trxnno;
    }

    public String getStopInterval() {
        return stopInterval;
    }

    public void setStopInterval(String stopInterval) {
        this.stopInterval = stopInterval;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getMaxVideo() {
        return maxVideo;
    }

    public void setMaxVideo(String maxVideo) {
        this.maxVideo = maxVideo;
    }

    public ScriptData[] getScriptData() {
        return scriptData;
    }

    public void setScriptData(ScriptData[] scriptData) {
        this.scriptData = scriptData;
    }

    public String getImgInterval() {
        return imgInterval;
    }

    public void setImgInterval(String imgInterval) {
        this.imgInterval = imgInterval;
    }

    @Override
    public String toString() {
        // Lists only six fields. scriptData prints as the array's type-and-hash string, not its
        // elements. The URL, size and message fields are left out.
        return "LanguageBean [trxnno = " + trxnno + ", stopInterval = " + stopInterval + ", count = " + count + ", maxVideo = " + maxVideo + ", scriptData = " + scriptData + ", imgInterval = " + imgInterval + "]";
    }

    public String getConfirm_btn_url() {
        return confirm_btn_url;
    }

    public void setConfirm_btn_url(String confirm_btn_url) {
        this.confirm_btn_url = confirm_btn_url;
    }

    public String getUpload_btn_utl() {
        return upload_btn_utl;
    }

    public void setUpload_btn_utl(String upload_btn_utl) {
        this.upload_btn_utl = upload_btn_utl;
    }

    /**
     * Non-static, so it can only be created through an enclosing instance, as in bean.new
     * ScriptData(). When it is serialized, that outer LanguageBean goes with it.
     */
    public class ScriptData implements Serializable {
        private String language;
        private String script;

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }

        @Override
        public String toString() {
            // The output is labelled ClassPojo, not ScriptData.
            return "ClassPojo [language = " + language + ", script = " + script + "]";
        }
    }
}
