/*
 * Wraps a request's params and makes them Parcelable so they can reach UniH5PayActivity in an
 * Intent. writeToParcel flattens the params to their value map, and CREATOR rebuilds that map as
 * H5PayParams. Whatever Params type was sent, the receiver therefore sees H5PayParams.
 */
package com.netease.ntunisdk.paylib.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment request: its params, which may travel to the payment activity in a Parcel.
 */
public class PaymentRequest<T extends PaymentRequest.Params> implements Parcelable {

    /**
     * The values of a request, by name.
     */
    public interface Params {
        Map<String, Object> toRequestParams();
    }

    private final T params;

    public PaymentRequest(T params) {
        this.params = params;
    }

    public T getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the values travel; the reader gets them back as H5PayParams.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Map values must be types a Parcel can write, such as strings, numbers, booleans and
        // nested maps. A null params writes a null map, and the reader then keeps its empty
        // HashMap.
        dest.writeMap(params == null ? null : params.toRequestParams());
    }

    public static final Creator<PaymentRequest<H5PayParams>> CREATOR = new Creator<PaymentRequest<H5PayParams>>() {
        @Override
        public PaymentRequest<H5PayParams> createFromParcel(Parcel in) {
            Map<String, Object> values = new HashMap<>();
            in.readMap(values, PaymentRequest.class.getClassLoader());
            return new PaymentRequest<>(new H5PayParams(values));
        }

        @SuppressWarnings("unchecked")
        @Override
        public PaymentRequest<H5PayParams>[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
}
