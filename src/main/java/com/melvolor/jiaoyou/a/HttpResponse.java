/*
 * Holds one response's status code and raw body bytes; getText decodes the body as UTF-8 whatever
 * charset the server declared.
 */
package com.melvolor.jiaoyou.a;

import java.nio.charset.StandardCharsets;

/**
 * 一次 HTTP 请求的应答：状态码和内容。
 */
public class HttpResponse {
    /**
     * Boxed from an int in the constructor, so getStatus never returns null.
     */
    private final Integer status;
    private final byte[] content;

    public HttpResponse(int status, byte[] content) {
        this.status = status;
        this.content = content;
    }

    public Integer getStatus() {
        return status;
    }

    public byte[] getContent() {
        return content;
    }

    public String getText() {
        return new String(content, StandardCharsets.UTF_8);
    }
}
