// Stand-in for aws-android-sdk-s3's transfer states: those the transfer stand-in reports.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    IN_PROGRESS, COMPLETED, FAILED
}
