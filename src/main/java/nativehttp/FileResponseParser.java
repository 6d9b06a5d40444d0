package nativehttp;

import java.io.File;

import parser.ResponseParser;

/**
 * For downloads the response text is the saved file's absolute path.
 */
public class FileResponseParser implements ResponseParser {

    @Override
    public Object parse(String response) {
        return new File(response);
    }
}
