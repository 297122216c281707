/*
 * Inherits everything from NoOpAdCallback and adds no members.
 */
package app.pages.result.speedup

import app.ads.callback.NoOpAdCallback

class ResultScreenBase: NoOpAdCallback() {
}
