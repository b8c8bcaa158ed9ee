/*
 * Builds the body for MultimediaApi.generateResourceUploadingPresignedUrl, describing what will be
 * uploaded: what it belongs to, whether it is a photo or a video, and its file extension. Plain
 * void setters fill the three fields, so the request is built statement by statement rather than
 * chained, and unset fields stay null. Both enums write and read their value strings through their
 * own nested adapters.
 */
package io.swagger.client.multimedia.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;

import java.io.IOException;

/**
 * What is to be uploaded
 */
@ApiModel(description = "What is to be uploaded")
public class ResourceUploadingRequest {
    /**
     * Written through ResourceAssociationTypeEnum.Adapter as its value string, e.g. FAN_FEED
     * becomes "FAN_FEED".
     */
    @SerializedName("resourceAssociationType")
    private ResourceAssociationTypeEnum resourceAssociationType = null;

    /**
     * Written through ResourceTypeEnum.Adapter, so PHOTO goes out as "PHOTO".
     */
    @SerializedName("resourceType")
    private ResourceTypeEnum resourceType = null;

    /**
     * Stored as given; no dot is added or stripped here, so the caller decides whether "jpg" or
     * ".jpg" is sent.
     */
    @SerializedName("resourceFileExtension")
    private String resourceFileExtension = null;

    public void setResourceAssociationType(ResourceAssociationTypeEnum resourceAssociationType) {
        this.resourceAssociationType = resourceAssociationType;
    }

    public void setResourceType(ResourceTypeEnum resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceFileExtension(String resourceFileExtension) {
        this.resourceFileExtension = resourceFileExtension;
    }

    @JsonAdapter(ResourceAssociationTypeEnum.Adapter.class)
    public enum ResourceAssociationTypeEnum {
        USER("USER"),
        FEED("FEED"),
        FAN_FEED("FAN_FEED");

        private String value;

        ResourceAssociationTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * An exact match on the value text: "FAN_FEED" gives FAN_FEED, while "FANFEED", the
         * spelling InboxMessage.LabelsEnum uses, gives null.
         */
        public static ResourceAssociationTypeEnum fromValue(String text) {
            for (ResourceAssociationTypeEnum b : ResourceAssociationTypeEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            // Unmatched or null text ends the scan with null rather than an exception.
            return null;
        }

        public static class Adapter extends TypeAdapter<ResourceAssociationTypeEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final ResourceAssociationTypeEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public ResourceAssociationTypeEnum read(final JsonReader jsonReader) throws IOException {
                // An association type the enum does not know decodes to null instead of failing
                // the parse.
                return ResourceAssociationTypeEnum.fromValue(jsonReader.nextString());
            }
        }
    }

    @JsonAdapter(ResourceTypeEnum.Adapter.class)
    public enum ResourceTypeEnum {
        PHOTO("PHOTO"),
        VIDEO("VIDEO");

        private String value;

        ResourceTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Case-sensitive: "VIDEO" gives VIDEO, but "video" gives null.
         */
        public static ResourceTypeEnum fromValue(String text) {
            for (ResourceTypeEnum b : ResourceTypeEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<ResourceTypeEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final ResourceTypeEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public ResourceTypeEnum read(final JsonReader jsonReader) throws IOException {
                // An unknown resource type string decodes to null.
                return ResourceTypeEnum.fromValue(jsonReader.nextString());
            }
        }
    }
}
