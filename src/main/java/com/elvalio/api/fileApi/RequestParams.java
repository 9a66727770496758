/*
 * Carries the settings for one file request: a type, a URL, form fields, files to upload, a
 * download target, a response client and a profile-picture flag. Values are set once through the
 * nested Builder and read through package-private getters. The only later change is filling a
 * second upload map from the first. The maps passed to the Builder are stored by reference, so
 * later changes the caller makes to them also show up here.
 */
package com.elvalio.api.fileApi;

import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

class RequestParams {

    private RequestType requestType;
    private String url;
    private Map<String, String> formDatas;
    private Map<String, File> uploadingFiles;
    private Map<String, File> compressedUploadingFiles;
    private File downloadDestFile;
    private InternalResponseClient responseClient;
    private boolean isProfilePicture;

    RequestType getRequestType() {
        return requestType;
    }

    String getUrl() {
        return url;
    }

    File getDownloadDestFile() {
        return downloadDestFile;
    }

    Map<String, File> getUploadingFiles() {
        return uploadingFiles;
    }


    Map<String, String> getFormDatas() {
        return formDatas;
    }

    Map<String, File> getCompressedUploadingFiles() {
        return compressedUploadingFiles;
    }

    InternalResponseClient getResponseClient() {
        return responseClient;
    }

    boolean isProfilePicture() {
        return isProfilePicture;
    }

    /**
     * Makes a new Hashtable with the same key-to-File entries, so both maps share the same File
     * objects, and each call discards the earlier copy. uploadingFiles must be non-null, and
     * because Hashtable refuses null keys and values, any null entry throws NullPointerException.
     */
    void cloneUploadingFilesToCompressedUploadingFiles() {
        compressedUploadingFiles= new Hashtable<>();
        for (String key:uploadingFiles.keySet()) {
            compressedUploadingFiles.put(key,uploadingFiles.get(key));
        }
    }


    /**
     * Fields left unset stay null and isProfilePicture stays false. The compressed map has no
     * setter here, so it stays null until the copy method above runs.
     */
    static final class Builder {
        private RequestType requestType;
        private String url;
        private Map<String, String> formDatas;
        private Map<String, File> uploadingFiles;
        private File downloadDestFile;
        private InternalResponseClient responseClient;
        private boolean isProfilePicture;

        public Builder() {
        }

        Builder withRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        Builder withFormDatas(Map<String, String> formDatas) {
            this.formDatas = formDatas;
            return this;
        }

        Builder withUploadingFiles(Map<String, File> uploadingFiles) {
            this.uploadingFiles = uploadingFiles;
            return this;
        }

        Builder withDownloadDestFile(File downloadDestFile) {
            this.downloadDestFile = downloadDestFile;
            return this;
        }

        Builder withResponseClient(InternalResponseClient responseClient) {
            this.responseClient = responseClient;
            return this;
        }

        Builder withIsProfilePicture(boolean isProfilePicture) {
            this.isProfilePicture = isProfilePicture;
            return this;
        }

        /**
         * Each call returns a new RequestParams, but repeated builds share the same map instances
         * held by the builder.
         */
        RequestParams build() {
            RequestParams requestParams = new RequestParams();
            requestParams.requestType = this.requestType;
            requestParams.formDatas = this.formDatas;
            requestParams.downloadDestFile = this.downloadDestFile;
            requestParams.uploadingFiles = this.uploadingFiles;
            requestParams.url = this.url;
            requestParams.responseClient = this.responseClient;
            requestParams.isProfilePicture =this.isProfilePicture;
            return requestParams;
        }
    }

    @Override
    public String toString() {
        // A null url is printed as the text "null", and each section below is added only when its
        // field is non-null.
        String s = url + "\n" + "requestType=" + requestType + "\n";
        if(formDatas!=null) {
            s += "*******************form Data******************************\n";
            for(String key : formDatas.keySet()){
                s+=key+"   "+formDatas.get(key)+"\n";
            }
            s+="*********************************************************\n";
        }

        if(uploadingFiles!=null) {
            s += "********************uploading files*******************************\n";
            for(String key : uploadingFiles.keySet()){
                s+=key+"   "+uploadingFiles.get(key)+"\n";
            }
            s+="**********************************************************\n";
        }

        // Unlike the map entries above, this line gets no trailing newline.
        if(downloadDestFile!=null)
            s+="Download dest file :"+downloadDestFile.getAbsolutePath();
        return s;
    }
}
