package com.peltenor.service.parcel;

parcelable RequestParcel;
