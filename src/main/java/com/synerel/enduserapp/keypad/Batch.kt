package com.synerel.enduserapp.keypad

/** The entries of one Add on the keypad, each a (number, amount) pair. */
data class Batch(val numbers: List<Pair<String, Int>>)
