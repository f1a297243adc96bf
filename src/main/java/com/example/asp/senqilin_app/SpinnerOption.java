/*
 * Pairs a code with its label; toString returns the label, so adapters display it while callers
 * read the code through getValue.
 */
package com.example.asp.senqilin_app;

/**
 * 下拉框选项：value 为编码，text 为显示文字（ArrayAdapter 通过 toString 显示）.
 */
public class SpinnerOption {

    private String value;
    private String text;

    public SpinnerOption(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
