package com.obvetia.display.system;

/**
 * OBVETIA Display Platform Service의 버전 정보입니다.<br/>
 * <br/>
 * Version 은 Major, Minor 필드가 있습니다.<br/>
 */
public final class Version {
    /**
     * 현재 버전 정보를 반환 합니다.
     * @return 현재 버전 정보
     */
    public static int get() {
        return 0x0012;
    }

    /**
     * 파라미터로 받은 버전 정보에서 Major Version 정보를 반환 합니다.<br>
     * Major Version 정보는 bit 16 ~ 23 에 있습니다.
     * @param version
     * @return Major Vesion 정보
     */
    public static int getMajor(int version) {
        // Bits 8 to 15 and above 23 are ignored.
        return (version>>16)&0xff;
    }

    /**
     * 파라미터로 받은 버전 정보에서 Minor Version 정보를 반환 합니다.<br>
     * Minor Version 정보는 하위 8 bits 에 있습니다.
     * @param version
     * @return Minor Vesion 정보
     */
    public static int getMinor(int version) {
        return version&0xff;
    }

    /**
     * 파라미터로 받은 Major, Minor 버전 정보를 int 형을 사용해서 반환 합니다.<br>
     * 반환 int 에서 Major Version 정보를 bit 16 ~ 23 으로 표현하고, Minor Version 정보를 하위 8 bits로 표현 합니다.<br>
     * @param major Major Version 정보
     * @param minor Minor Version 정보
     * @return 파라미터로 넘겨 받은 Major, Minor 버전 정보
     */
    public static int create(int major, int minor) {
        // Each part is masked to 8 bits: create(1, 2) is 0x00010002, and create(0x1FF, 2) keeps
        // only 0xFF as major.
        return ((major&0xff)<<16) | (minor&0xff);
    }
}
