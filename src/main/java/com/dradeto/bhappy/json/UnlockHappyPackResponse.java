/*
 * Gson model shared by three replies that wrap the same shape under different keys. Gson fills
 * only the field whose key appears in the JSON and leaves the other two null, so callers must read
 * the one matching their request.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UnlockHappyPackResponse {

    @SerializedName("UnlockHappyPackResult")
    public UnlockHappyPackResp responseObj;

    @SerializedName("GetUserProposalsSyncronizedResult")
    public UnlockHappyPackResp userProposalsObj;

    @SerializedName("GetHappyPackResult")
    public UnlockHappyPackResp happyPackObj;



    public static class UnlockHappyPackResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;
        @SerializedName("Proposals")
        public List<ProposalRes> proposalList;



        /**
         * One proposal; absent int fields fall back to 0, and both dates stay unparsed strings.
         */
        public static class ProposalRes{
            @SerializedName("ProposalID")
            public int proposalId;
            @SerializedName("Description")
            public String description;
            @SerializedName("Description_EN")
            public String description_en;
            @SerializedName("Points")
            public int points;
            @SerializedName("CreationDate")
            public String creationDate;
            @SerializedName("FinishDate")
            public String finishDate;
            /**
             * Boxed, so a missing IsFree stays null rather than false.
             */
            @SerializedName("IsFree")
            public Boolean isFree;
            @SerializedName("Status")
            public int status;

        }
    }



}
