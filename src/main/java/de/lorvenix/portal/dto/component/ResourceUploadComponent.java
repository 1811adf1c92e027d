/*
 * Holds the settings of an image upload screen: colours and background, the labels of its buttons
 * and fields, a help page url, a confirmation text, the sender's profile name and e-mail, image
 * scaling and compression, a limit on images and a list of recipients. Fields are private and read
 * only through getters, apart from Recipient.label, which is a public field. Nothing in the class
 * assigns them, so their values come from whatever fills the object.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;
import java.util.List;

public class ResourceUploadComponent implements Serializable {

    private String id;

    private String componentRef;

    private String backgroundColor;

    private String backgroundImageUrl;

    private String buttonTextColor;

    private String chooseCameraLabel;

    private String chooseLibraryLabel;

    private String uploadLabel;

    private String titleLabel;

    private String contactLabel;

    private String commentLabel;

    private String htmlHelpUrl;

    private String confirmtext;

    private String profileName;

    private String profileEMail;

    /**
     * A primitive boolean, so it reads false when it was never set.
     */
    private boolean geoTracking;

    /**
     * The three image settings are Integer and may be null. maxImages is an int instead and reads
     * 0 when it was never set.
     */
    private Integer imageScaleWidth;

    private Integer imageScaleHeight;

    private Integer imageCompression;

    private int maxImages;

    private String recipientChooserText;

    /**
     * Null when never set; each Recipient carries only its label and is Serializable, like this
     * class.
     */
    private List<Recipient> recipients;

    public String getId() {
        return id;
    }

    public String getComponentRef() {
        return componentRef;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public String getChooseCameraLabel() {
        return chooseCameraLabel;
    }

    public String getChooseLibraryLabel() {
        return chooseLibraryLabel;
    }

    public String getUploadLabel() {
        return uploadLabel;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public String getContactLabel() {
        return contactLabel;
    }

    public String getCommentLabel() {
        return commentLabel;
    }

    public String getHtmlHelpUrl() {
        return htmlHelpUrl;
    }

    public String getConfirmtext() {
        return confirmtext;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileEMail() {
        return profileEMail;
    }

    public boolean isGeoTracking() {
        return geoTracking;
    }

    public Integer getImageScaleWidth() {
        return imageScaleWidth;
    }

    public Integer getImageScaleHeight() {
        return imageScaleHeight;
    }

    public Integer getImageCompression() {
        return imageCompression;
    }

    public int getMaxImages() {
        return maxImages;
    }

    public String getRecipientChooserText() {
        return recipientChooserText;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public static class Recipient implements Serializable {

        public String label;
    }
}
