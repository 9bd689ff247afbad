package ws.cysano.im.util;

/**
 * The converter StringConvertUtil picks below API 14. Pinyin comes from the pinyin4j tables
 * rather than the platform, so both API ranges give the same keys: the conversion is
 * TextConverter's.
 */
public class LegacyTextConverter extends TextConverter {
}
