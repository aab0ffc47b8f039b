// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the OCR engine's result holder, which TRCardScan fills and returns under
 * "cardinfo": the fields, the whole recognized text, a status text and the copy-check result.
 */
public class CardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<CardField, String> fields = new EnumMap<>(CardField.class);
    private String resultText = "";
    private String statusInfo = "";
    private int copyCheckResult = 0;

    public void setFieldString(CardField field, String value) {
        fields.put(field, value);
    }

    public String getFieldString(CardField field) {
        String value = fields.get(field);
        return (null == value) ? "" : value;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getResultText() {
        return resultText;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setCopyCheckResult(int copyCheckResult) {
        this.copyCheckResult = copyCheckResult;
    }

    public int getCopyCheckResult() {
        return copyCheckResult;
    }

    public void clear() {
        fields.clear();
        resultText = "";
        statusInfo = "";
        copyCheckResult = 0;
    }
}
