/*
 * Parses a reply listing items awaiting approval into ResponseNeedApproveItem objects, whose key
 * info is a structured VKeyInfo. The header constructor reads code and msg, then every element of
 * the needApproveItems array is mapped with Gson, whatever the code says.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

import com.google.gson.Gson;
import com.velrovia.vkeyapp.vkeytools.utils.CheckNull;
import com.velrovia.vkeyapp.vkeytools.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseGetNotifySignFinal extends ResponseHeader {

    private ResponseNeedApproveItem[] needApproveItems;

    /**
     * Leaves the item array null and the header unset.
     */
    public ResponseGetNotifySignFinal() {
    }

    public ResponseGetNotifySignFinal(JSONObject jsonRoot) {
        super(jsonRoot);
        JSONArray needApproveItemsArray = jsonRoot.optJSONArray("needApproveItems");
        // A missing or non-array needApproveItems node is fatal here, unlike attachData in
        // ResponseAckGetCert: the error is logged and then thrown as a NullPointerException.
        if (CheckNull.objectIsNull(needApproveItemsArray)) {
            String message = "parse json node 'needApproveItems' to 'ResponseNeedApproveItem' fail,the server response is don't have \u2018needApproveItems\u2019node .";
            RuntimeException jsonException = new NullPointerException(message);
            LogUtils.e(ResponseGetNotifySignFinal.class.getSimpleName(), message, jsonException);
            throw jsonException;
        }
        int length = needApproveItemsArray.length();
        ResponseNeedApproveItem[] responseNeedApproveItems = new ResponseNeedApproveItem[length];
        Gson jsonSerializer = new Gson();
        for (int i = 0; i < length; i++) {
            // Each element is turned back into JSON text and mapped by Gson onto the id and
            // vKeyInfo fields by name; an empty array yields a zero-length result.
            responseNeedApproveItems[i] = jsonSerializer.fromJson(needApproveItemsArray.get(i).toString(), ResponseNeedApproveItem.class);
        }
        setNeedApprove(responseNeedApproveItems);
    }

    public ResponseNeedApproveItem[] getNeedApprove() {
        return needApproveItems;
    }

    public void setNeedApprove(ResponseNeedApproveItem[] needApproveItems) {
        this.needApproveItems = needApproveItems;
    }
}
