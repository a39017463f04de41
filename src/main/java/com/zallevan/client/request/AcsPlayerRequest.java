package com.zallevan.client.request;

/**
 * acs请求类: the ACS player's requests on the default (access token) endpoints that IRequest and
 * IRequestV2 already name.
 */
public class AcsPlayerRequest extends IRequestV2 {

    @Override
    public void recycle() {

    }
}
