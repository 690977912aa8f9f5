/*
 * Holds a status code and an array of signed data tokens for API callers, and hands the array out
 * as a new list on each request.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignedDataList implements ISignedDataList {
    private int status;
    private SignedDataToken[] signedDataArray;

    public SignedDataList() {
    }

    public SignedDataList(int status, SignedDataToken[] signedDataArray) {
        this.status = status;
        this.signedDataArray = signedDataArray;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Builds a fresh ArrayList on each call, so changes to the list do not touch the array. The
     * array must be set first, since Collections.addAll throws on a null array.
     */
    @Override
    public List<ISignedDataToken> getSignedDataArray() {
        ArrayList<ISignedDataToken> list = new ArrayList<>();
        Collections.addAll(list, signedDataArray);
        return list;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSignedDataArray(SignedDataToken[] signedDataArray) {
        this.signedDataArray = signedDataArray;
    }
}
