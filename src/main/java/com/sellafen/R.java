package com.sellafen;

public final class R {
  private R() {}
}
