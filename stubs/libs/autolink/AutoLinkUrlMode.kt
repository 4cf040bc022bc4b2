// Part of the stand-in for AutoLinkTextView (io.github.armcha:AutoLinkTextView), which is not
// served: the URL mode. It sits in this package because AutoLinkMode is sealed here.
package autolink

object AutoLinkUrlMode : AutoLinkMode("Url")
