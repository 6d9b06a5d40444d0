package nativehttp;

import parser.ResponseParser;

/**
 * Hands the response text over unchanged.
 */
public class StringResponseParser implements ResponseParser {

    @Override
    public Object parse(String response) {
        return response;
    }
}
