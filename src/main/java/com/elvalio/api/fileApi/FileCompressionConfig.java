/*
 * Holds the image and video compression settings that FileApi.configureWith passes to its
 * compressor and upload/download threads. The class has no setters, so its values come from the
 * nested builder, whose defaults match the fields.
 */
package com.elvalio.api.fileApi;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public class FileCompressionConfig {
    /**
     * Stays false unless the builder enables it. Video width, height and bit rate default to 0,
     * and the temp directory to null, when the builder leaves them unset.
     */
    private boolean isFileCompressionEnabled;
    private int videoDefaultWidth;
    private int videoDefaultHeight;
    private int videoDefaultBitRate;
    /**
     * Used when the builder leaves these unset: image width 480, quality 100, and video quality
     * MEDIUM.
     */
    private int imageMaxWidth = 480;
    private int imageMaxQuality = 100;
    private VideoQuality videoQuality = VideoQuality.MEDIUM;
    private String tempFileDirectory;

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public boolean isFileCompressionEnabled() {
        return isFileCompressionEnabled;
    }

    public int getVideoDefaultBitRate() {
        return videoDefaultBitRate;
    }

    public int getVideoDefaultHeight() {
        return videoDefaultHeight;
    }

    public int getVideoDefaultWidth() {
        return videoDefaultWidth;
    }

    public int getImageMaxWidth() {
        return imageMaxWidth;
    }

    public int getImageMaxQuality() {
        return imageMaxQuality;
    }

    public String getTempFileDirectory() {
        return tempFileDirectory;
    }

    /**
     * Starts from the same defaults as the config, so an option that is never set keeps the
     * config's default.
     */
    public static final class FileCompressionConfigBuilder {
        private boolean isFileCompressionEnabled;
        private int videoDefaultWidth;
        private int videoDefaultHeight;
        private int videoDefaultBitRate;
        private int imageMaxWidth = 480;
        private int imageMaxQuality = 100;
        private VideoQuality videoQuality = VideoQuality.MEDIUM;
        private String tempFileDirectory;

        public FileCompressionConfigBuilder withFileCompressionEnabled(boolean fileCompressionEnabled) {
            this.isFileCompressionEnabled = fileCompressionEnabled;
            return this;
        }

        public FileCompressionConfigBuilder withVideoDefaultWidth(int videoDefaultWidth) {
            this.videoDefaultWidth = videoDefaultWidth;
            return this;
        }

        public FileCompressionConfigBuilder withVideoDefaultHeight(int videoDefaultHeight) {
            this.videoDefaultHeight = videoDefaultHeight;
            return this;
        }

        public FileCompressionConfigBuilder withVideoDefaultBitRate(int videoDefaultBitRate) {
            this.videoDefaultBitRate = videoDefaultBitRate;
            return this;
        }

        public FileCompressionConfigBuilder withImageMaxWidth(int imageMaxWidth) {
            this.imageMaxWidth = imageMaxWidth;
            return this;
        }

        // Clamped to the range 50..100
        public FileCompressionConfigBuilder withImageMaxQuality(int imageMaxQuality) {
            // For example, 120 becomes 100, 30 becomes 50 and 75 stays 75. The other setters store
            // their values unchecked.
            if (imageMaxQuality > 100) {
                this.imageMaxQuality = 100;
            } else {
                this.imageMaxQuality = Math.max(imageMaxQuality, 50);
            }
            return this;
        }

        public FileCompressionConfigBuilder withVideoQuality(VideoQuality videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public FileCompressionConfigBuilder withTempFileDirectory(String tempFileDirectory) {
            this.tempFileDirectory = tempFileDirectory;
            return this;
        }

        /**
         * Copies every builder field into a new config, so later builder calls do not change
         * configs already built, and the builder can be reused.
         */
        public FileCompressionConfig build() {
            FileCompressionConfig fileCompressionConfig = new FileCompressionConfig();
            fileCompressionConfig.videoDefaultWidth = this.videoDefaultWidth;
            fileCompressionConfig.videoDefaultBitRate = this.videoDefaultBitRate;
            fileCompressionConfig.videoDefaultHeight = this.videoDefaultHeight;
            fileCompressionConfig.tempFileDirectory = this.tempFileDirectory;
            fileCompressionConfig.isFileCompressionEnabled = this.isFileCompressionEnabled;
            fileCompressionConfig.imageMaxWidth = this.imageMaxWidth;
            fileCompressionConfig.imageMaxQuality = this.imageMaxQuality;
            fileCompressionConfig.videoQuality = this.videoQuality;
            return fileCompressionConfig;
        }
    }
}
