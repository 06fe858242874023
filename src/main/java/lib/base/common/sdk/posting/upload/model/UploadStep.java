package lib.base.common.sdk.posting.upload.model;

/**
 * The steps a posting record goes through. A record lists the steps it needs in
 * {@link BasePopupDialog#steps} and holds the one it is at in {@link BasePopupDialog#step}.
 */
public enum UploadStep {
    PHOTO_UPLOAD,
    API_CALL,
    DONE,
    CANCEL
}
