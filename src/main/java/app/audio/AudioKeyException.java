package app.audio;

public class AudioKeyException extends Exception {

    public int code;
    public String message;

    public AudioKeyException(int code) {
        this(code, "");
    }

    public AudioKeyException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public void printStackTrace() {
        // Prints only the code, in hex, with no message or stack. For example, code 0x10 prints
        // FtAudioKeyExcep(10).
        System.out.println(String.format("FtAudioKeyExcep(%x)", code));
    }
}
