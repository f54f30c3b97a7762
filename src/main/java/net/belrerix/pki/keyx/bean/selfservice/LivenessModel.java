/*
 * Result model that adds a liveDetectPicture string and its contentType to BaseModel's status and
 * errmsg. Three constructors let a caller supply nothing, only the status pair, or the status pair
 * plus the picture data.
 */
package net.belrerix.pki.keyx.bean.selfservice;

public class LivenessModel extends BaseModel {

    public LivenessModel() {
    }

    /**
     * Leaves liveDetectPicture and contentType null, so getters return null for results built this
     * way.
     */
    public LivenessModel(int status, String errmsg) {
        super(status, errmsg);
    }

    /**
     * BaseModel receives status and errmsg first, then the two extra fields are set through their
     * setters rather than by direct assignment.
     */
    public LivenessModel(int status, String errmsg,String liveDetectPicture, String contentType) {
        super(status, errmsg);
        setLiveDetectPicture(liveDetectPicture);
        setContentType(contentType);
    }

    String liveDetectPicture;
    String contentType;

    public String getContentType() {
        return contentType;
    }

    public String getLiveDetectPicture() {
        return liveDetectPicture;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setLiveDetectPicture(String liveDetectPicture) {
        this.liveDetectPicture = liveDetectPicture;
    }


}
