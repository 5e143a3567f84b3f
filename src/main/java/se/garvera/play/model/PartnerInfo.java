/*
 * Holds a read-only copy of one partner record fetched through Parse, taken from named columns
 * once in the constructor and then exposed through getters.
 */
package se.garvera.play.model;

import com.parse.ParseObject;

import java.util.Date;

public class PartnerInfo {

    private String objectId;
    private String partner;
    private int partnerType;
    private int trialDuration;
    private String key;
    private String text;
    private String infoVideoLink;
    private Date campaignDateFrom;
    private Date campaignDateTo;

    /**
     * Each value is read once here, so later changes to the ParseObject are not reflected in this
     * object.
     */
    public PartnerInfo(ParseObject parseObject){
        objectId = parseObject.getObjectId();
        partner = parseObject.getString("partner");
        // partnerType is read and stored, but no getter in this class returns it.
        partnerType = parseObject.getInt("partnerType");
        trialDuration = parseObject.getInt("trialDuration");
        key = parseObject.getString("key");
        text = parseObject.getString("text");
        infoVideoLink = parseObject.getString("infoVideoLink");
        campaignDateFrom = parseObject.getDate("campaignDateFrom");
        campaignDateTo = parseObject.getDate("campaignDateTo");
    }


    public String getObjectId() {
        return objectId;
    }

    public String getPartner() {
        return partner;
    }

    public int getTrialDuration() {
        return trialDuration;
    }

    public String getInfoVideoLink() {
        return infoVideoLink;
    }

    public String getText() {
        return text;
    }

    public String getKey() {
        return key;
    }

    public Date getCampaignDateFrom() {
        return campaignDateFrom;
    }

    public Date getCampaignDateTo() {
        return campaignDateTo;
    }
}
