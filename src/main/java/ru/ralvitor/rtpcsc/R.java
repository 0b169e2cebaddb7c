package ru.ralvitor.rtpcsc;

public final class R {
    private R() {
    }
}
