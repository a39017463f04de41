package com.zallevan.client.utils.upload;

import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;

import org.json.JSONObject;

/**
 * One upload of a file to a cloud phone. toJson gives the keys, in the order, of the upload-list
 * entry that ObsUploader persists, so removeRecord can match the entry by its text.
 */
public class UploadModel {
    public String userPhoneId;
    public String pkgName;
    public long session;
    public String filePath;
    public String saveTargetDir;
    public FileMimeType fileMimeType;
    public IRequestListener listener;
    /**
     * Percent, 0 to 100.
     */
    public float progress;
    /**
     * KB/s.
     */
    public float speed;

    public UploadModel(String userPhoneId, String pkgName, long session, String filePath, String saveTargetDir,
                       FileMimeType fileMimeType, IRequestListener listener) {
        this.userPhoneId = userPhoneId;
        this.pkgName = pkgName;
        this.session = session;
        this.filePath = filePath;
        this.saveTargetDir = saveTargetDir;
        this.fileMimeType = fileMimeType;
        this.listener = listener;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("userPhoneId", userPhoneId);
            json.putOpt("pkgName", pkgName);
            json.putOpt("session", session);
            json.putOpt("filePath", filePath);
            json.putOpt("saveTargetDir", saveTargetDir);
            json.putOpt("fileMimeType", fileMimeType == null ? null : fileMimeType.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "UploadModel{" + toJson() + ", progress=" + progress + ", speed=" + speed + "}";
    }
}
