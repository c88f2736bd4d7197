package unnamed;

/**
 * One step of the string-hiding machinery that RoundTransform belongs to.
 */
interface BlockTransform {
    void transform(byte[] in, byte[] out);
}
