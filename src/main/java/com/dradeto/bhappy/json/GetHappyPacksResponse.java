/*
 * Gson maps the get_packages answer onto these nested public fields by their @SerializedName keys:
 * an outer wrapper, then an error code and a list of packages, each with its display, lock, price
 * and store data. Gson leaves a field at its Java default when its key is absent, so a missing
 * boolean reads false, a missing number 0 and a missing string null.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetHappyPacksResponse {

    /**
     * The whole payload of get_packages sits under "GetPackagesResult"; null without that key.
     */
    @SerializedName("GetPackagesResult")
    public GetHappyPacksResp responseObj;

    public static class GetHappyPacksResp{
        /**
         * A status given as text, not a number; Gson stores whatever string the server sends, and
         * null when the key is absent.
         */
        @SerializedName("ErrorCode")
        public String errorCode;
        /**
         * Null rather than empty when the answer has no Packages key, so check for null before
         * iterating.
         */
        @SerializedName("Packages")
        public List<PackageRes> packagesList;

        public static class PackageRes{
            /**
             * The server's numeric pack id, held as an int, while HappyPack keeps its server id as
             * a long.
             */
            @SerializedName("Id")
            public int Id;
            @SerializedName("Name")
            public String name;
            @SerializedName("Type")
            public String type;
            @SerializedName("ImagePath")
            public String imagePath;
            @SerializedName("ImageLockPath")
            public String imageLockPath;
            @SerializedName("ImageUnlockPath")
            public String imageUnlockPath;
            @SerializedName("Locked")
            public boolean locked;
            @SerializedName("RequiredPoints")
            public int requiredPoints;
            @SerializedName("Price")
            public float price;
            /**
             * Gson fills this field from IsFree directly, without calling setFree; the accessors
             * are only for other code.
             */
            @SerializedName("IsFree")
            public boolean isFree;
            @SerializedName("StoreId")
            public String storeId;
            @SerializedName("StoreIdFree")
            public String storeIdFree;

            public int getId() {
                return Id;
            }
            public void setId(int id) {
                Id = id;
            }
            public String getName() {
                return name;
            }
            public void setName(String name) {
                this.name = name;
            }
            public String getType() {
                return type;
            }
            public void setType(String type) {
                this.type = type;
            }
            public String getImagePath() {
                return imagePath;
            }
            public void setImagePath(String imagePath) {
                this.imagePath = imagePath;
            }
            public int getRequiredPoints() {
                return requiredPoints;
            }
            public void setRequiredPoints(int requiredPoints) {
                this.requiredPoints = requiredPoints;
            }
            public float getPrice() {
                return price;
            }
            public void setPrice(float price) {
                this.price = price;
            }
            public boolean isFree() {
                return isFree;
            }
            public void setFree(boolean isFree) {
                this.isFree = isFree;
            }
        }
    }

}
