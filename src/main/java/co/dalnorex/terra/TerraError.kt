package co.dalnorex.terra

/** What the getters' callbacks report when a read fails; they pass null so far. */
class TerraError
