/*
 * Holds everything needed to send one upload or download request to the server and to report its
 * result. Callers fill a Builder through chained with-methods, and build() copies each value into
 * a new instance. The getters are package-private, so only classes in this package read the
 * values. toString lays out the URL, flags, headers, form data, JSON body, upload files and
 * download target for logging.
 */
package com.elvalio.api.fileApi;

import androidx.annotation.NonNull;

import com.elvalio.api.fileApi.types.RequestType;
import com.elvalio.crypto.file.FileEncryptionParameters;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * The class containing all needed data for request to the server
 */
public class InternalRequestParams {
    private RequestType requestType;
    private String url;
    private Map<String, String> headers;
    private Map<String, String> formDatas;
    private String jsonBody;
    /**
     * Each key is paired with the file sent under it.
     */
    private Map<String, File> uploadingFiles;
    private File downloadDestFile;
    /**
     * Receives the result of the request through its callbacks.
     */
    private InternalResponseClient responseClient;
    private boolean isProfilePicture;
    private boolean ktFile;
    /**
     * A null value marks a plain, unencrypted transfer, as toString reports under
     * isEncryptedFileTransfer.
     */
    private FileEncryptionParameters encryptionParameters;

    RequestType getRequestType() {
        return requestType;
    }

    String getUrl() {
        return url;
    }

    File getDownloadDestFile() {
        return downloadDestFile;
    }

    /**
     * Builds a sibling path by appending a suffix to the destination path, so /data/pic.jpg gives
     * /data/pic.jpg.encrypted. downloadDestFile must be set, or getAbsolutePath throws a
     * NullPointerException.
     */
    File getDownloadEncryptedDestFile() {
        return new File(downloadDestFile.getAbsolutePath() + ".encrypted");
    }

    Map<String, File> getUploadingFiles() {
        return uploadingFiles;
    }

    Map<String, String> getFormDatas() {
        return formDatas;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    InternalResponseClient getResponseClient() {
        return responseClient;
    }

    boolean isProfilePicture() {
        return isProfilePicture;
    }

    boolean isKtFile() {
        return ktFile;
    }


    FileEncryptionParameters getEncryptionParameters() {
        return encryptionParameters;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    /**
     * Every with-method stores its argument and returns the same builder, so calls can be chained
     * in any order before build(). A setter called twice keeps only the last value.
     */
    static final class Builder {
        private RequestType requestType;
        private String url;
        private Map<String, String> headers;
        private Map<String, String> formDatas;
        private String jsonBody;
        private Map<String, File> uploadingFiles;
        private File downloadDestFile;
        private InternalResponseClient responseClient;
        private boolean isProfilePicture;
        /**
         * Starts as false, so requests are not marked ktFile unless withKtFile(true) is called.
         */
        private boolean ktFile = false;
        private FileEncryptionParameters encryptionParameters;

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

        Builder withHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        Builder withFormDatas(Map<String, String> formDatas) {
            this.formDatas = formDatas;
            return this;
        }

        Builder withJsonBody(String body) {
            this.jsonBody = body;
            return this;
        }

        Builder withUploadingFiles(Map<String, File> uploadingFiles) {
            this.uploadingFiles = uploadingFiles;
            return this;
        }

        Builder withDownloadDestFile(File file) {
            this.downloadDestFile = file;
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

        Builder withEncryptionParameters(FileEncryptionParameters encryptionParameters) {
            this.encryptionParameters = encryptionParameters;
            return this;
        }

        Builder withKtFile(boolean ktFile) {
            this.ktFile = ktFile;
            return this;
        }

        /**
         * Performs no validation: any field never set stays null, and the boolean flags stay
         * false. The maps and files are assigned by reference, so changes a caller makes to a map
         * after build() also show up in the built params.
         */
        InternalRequestParams build() {
            InternalRequestParams internalRequestParams = new InternalRequestParams();
            internalRequestParams.requestType = requestType;
            internalRequestParams.headers = headers;
            internalRequestParams.formDatas = formDatas;
            internalRequestParams.jsonBody = jsonBody;
            internalRequestParams.downloadDestFile = downloadDestFile;
            internalRequestParams.uploadingFiles = uploadingFiles;
            internalRequestParams.url = url;
            internalRequestParams.ktFile = ktFile;
            internalRequestParams.responseClient = responseClient;
            internalRequestParams.isProfilePicture = isProfilePicture;
            internalRequestParams.encryptionParameters = encryptionParameters;
            return internalRequestParams;
        }
    }


    @Override
    @NonNull
    public String toString() {
        // String concatenation writes "null" when url or requestType is unset, so logging an
        // incomplete request does not throw.
        StringBuilder toString = new StringBuilder(url + "\n" + "requestType=" + requestType + "\n");
        toString.append("ktFile: ").append(ktFile).append("\n");
        // Prints only whether encryption parameters are present, not their contents.
        toString.append("isEncryptedFileTransfer: ").append(encryptionParameters != null).append("\n");
        // Each section is written only when its field is non-null, so sections never set are left
        // out of the output.
        if (headers != null) {
            toString.append("******************* headers **************************\n");
            // Keys come out in whatever order the caller's map iterates, such as insertion order
            // for a LinkedHashMap.
            Set<String> keys = headers.keySet();
            for ( String key : keys) {
                toString.append(key).append(": ").append(headers.get(key)).append("\n");
            }
            toString.append("*********************************************************\n");

        }
        if(formDatas != null) {
            toString.append("******************* form data ******************************\n");
            Set<String> keys = formDatas.keySet();
            for ( String key : keys) {
                toString.append(key).append(": ").append(formDatas.get(key)).append("\n");
            }
            toString.append("*********************************************************\n");
        }
        if(jsonBody != null) {
            toString.append("******************* Json Body ******************************\n");
            toString.append("json body: ").append(jsonBody);
            toString.append("*********************************************************\n");
        }
        // Lists each form key with the File's string form, which is its path.
        if(uploadingFiles != null) {
            toString.append("******************** uploading files *******************************\n");
            Set<String> keys = uploadingFiles.keySet();
            for ( String key : keys) {
                toString.append(key).append(": ").append(uploadingFiles.get(key)).append("\n");
            }
            toString.append("**********************************************************\n");
        }
        // Uses the absolute path, so a relative destination is shown resolved against the working
        // directory.
        if (downloadDestFile != null) {
            toString.append("Download dest file :").append(downloadDestFile.getAbsolutePath());
        }
        return toString.toString();
    }
}
