/*
 * Carries a verification outcome as plain strings, with one unchecked getter and setter per field.
 * Unlike LanguageBean, it does not implement Serializable.
 */
package com.fennevex.esign.ipv.ipvbean;

public class IPVSuccessBean {

    private String trxnno;
    private String scriptresult;
    private String status;
    private String fr_fail_msg;
    private String fr_success_msg;
    /**
     * The match percentage is kept as text, not as a number.
     */
    private String facematchper;
    /**
     * It is set through setLanguage and read through getLanguage; it has no accessor under its own
     * name.
     */
    private String consentlang;
    private String orgconsentscript;
    private String useripadd;

    public String getTrxnno() {
        return trxnno;
    }

    public void setTrxnno(String trxnno) {
        this.trxnno = trxnno;
    }

    public String getScriptresult() {
        return scriptresult;
    }

    public void setScriptresult(String scriptresult) {
        this.scriptresult = scriptresult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFr_fail_msg() {
        return fr_fail_msg;
    }

    public void setFr_fail_msg(String fr_fail_msg) {
        this.fr_fail_msg = fr_fail_msg;
    }

    public String getFr_success_msg() {
        return fr_success_msg;
    }

    public void setFr_success_msg(String fr_success_msg) {
        this.fr_success_msg = fr_success_msg;
    }

    public String getFacematchper() {
        return facematchper;
    }

    public void setFacematchper(String facematchper) {
        this.facematchper = facematchper;
    }

    /**
     * Named getLanguage but reads consentlang. Bean tools that map by property name will see a
     * property called language, not consentlang.
     */
    public String getLanguage() {
        return consentlang;
    }

    public void setLanguage(String consentlang) {
        this.consentlang = consentlang;
    }

    @Override
    public String toString() {
        // Omits orgconsentscript and useripadd, so neither appears in the returned string.
        return "IPVSUCCESS [trxnno = "+trxnno+", scriptresult = "+scriptresult+", status = "+status+", fr_fail_msg = "+fr_fail_msg+", fr_success_msg = "+fr_success_msg+", facematchper = "+facematchper+", consentlang = "+consentlang+"]";
    }

    public String getOrgconsentscript() {
        return orgconsentscript;
    }

    public void setOrgconsentscript(String orgconsentscript) {
        this.orgconsentscript = orgconsentscript;
    }

    public String getUseripadd() {
        return useripadd;
    }

    public void setUseripadd(String useripadd) {
        this.useripadd = useripadd;
    }
}
