package com.zallevan.client.utils.upload;

/**
 * Base of the upload managers; ObsUploader holds all of its state in statics.
 */
public abstract class UploadBase {
}
