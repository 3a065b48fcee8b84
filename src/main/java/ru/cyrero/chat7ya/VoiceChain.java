package ru.cyrero.chat7ya;

/** Непрерывное прослушивание голосовых: решает, играть ли следующую. Свои и уже
 *  прослушанные пропускаются; при разрыве по времени больше суток цепочка встаёт. */
final class VoiceChain {
    private VoiceChain() {}

    /** Разрыв между соседними сообщениями больше суток — уже не подряд. */
    static final long MAX_GAP_MS = 86400000L;

    /** Можно ли перейти к следующему сообщению после текущего.
     *  @param nextIsVoice следующее — голосовое.
     *  @param nextMine следующее — своё.
     *  @param nextHeard следующее уже прослушано.
     *  @param curMs время текущего, nextMs — следующего: при разрыве больше суток — не подряд. */
    static boolean canAdvance(boolean nextIsVoice, boolean nextMine, boolean nextHeard,
                              long curMs, long nextMs) {
        // Only an unheard voice message from someone else continues the chain.
        if (!nextIsVoice || nextMine || nextHeard) return false;
        // некорректное время — не подряд
        if (curMs < 0 || nextMs < 0) return false;
        // Order does not matter. A gap of exactly 86,400,000 ms (24 h) still counts as
        // consecutive.
        return Math.abs(nextMs - curMs) <= MAX_GAP_MS;
    }
}
