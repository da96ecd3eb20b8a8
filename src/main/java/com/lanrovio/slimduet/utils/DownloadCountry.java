package com.lanrovio.slimduet.utils;

/**
 * A country of the H5 region page.
 */
public class DownloadCountry {
}
