package com.uc.falcon.base.model;

import java.io.InputStream;

/**
 * 输入资源数据模型，
 * 保存资源的输入路径或其他.
 */
public class Input {


    public Type getType() {
        return type;
    }

    public enum Type {
        FILE("file://"),
        ASSET("assets://"),
        STRING("string://"),
        STREAM("stream"),
        DEVICE("device://");

        private Type(String val) {
            value = val;
        }

        private String value;

        /**
         * STREAM has no scheme and contributes an empty prefix, so Input(Type.STREAM, "x") keeps
         * input as just "x".
         */
        public String value() {
            if (this != STREAM) {
                return value;
            }
            return "";
        }
    }

    private Type type = Type.STRING;
    private String value;
    private InputStream stream;
    private String input;

    /**
     * 输入资源
     */
    public Input(Type type, String value) {
        this.type = type;
        this.value = value;

        this.input = type.value() + value;
    }

    /**
     * Checks file, assets and device prefixes in that order; anything else, including plain text,
     * becomes STRING. A null argument leaves type STRING and value null.
     */
    public Input(String input) {
        this.input = input;
        if (input != null) {
            if (input.startsWith(Type.FILE.value())) {
                type = Type.FILE;
                value = input.replace(type.value(), "");
            } else if (input.startsWith(Type.ASSET.value())) {
                type = Type.ASSET;
                value = input.replace(type.value(), "");
            } else if (input.startsWith(Type.DEVICE.value)) {
                type = Type.DEVICE;
                value = input.replace(type.value(), "");
            } else {
                type = Type.STRING;
                value = input.replace(type.value(), "");
            }
        }
    }

    public String getValue() {
        return value;
    }


    public InputStream getData() {
        //转为 STREAM 类型后的数据流。
        return stream;
    }

    /**
     * Keeps value and the original input text, so toString still yields the prefixed path after
     * conversion.
     */
    public void updateToStream(InputStream stream) {
        this.stream = stream;
        this.type = Type.STREAM;
    }

    @Override
    public String toString() {
        return input;
    }
}
