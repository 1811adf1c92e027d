/*
 * Lists the component kinds as constants; their names keep the exact mixed case and underscores,
 * so anything matched against name() must use these spellings.
 */
package de.lorvenix.portal.dto.component;

public enum ComponentType {
    TextImage,
    List,
    Gallery,
    Map,
    Recommendation,
    Coupons,
    Help,
    Booklet,
    ResourceUpload,
    PushHistory,
    BonusCampaign,
    ImageNavigation,
    InteractiveList,
    Chat,
    ItemTracker,
    TwoShotImageProvider,
    DSAWS_IDCard,
    Profile,
    Application,
    FileShare,
    BlueCode,
    Wikitude_AR,
    WIFIConnect,
    Custom,
    Workbook
}
