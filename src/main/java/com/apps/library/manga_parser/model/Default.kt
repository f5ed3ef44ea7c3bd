/*
 * Base addresses and search paths for each supported site.
 */
package com.apps.library.manga_parser.model

/* NHATTRUYEN */
const val BASE_NHAT_TRUYEN = "https://nhattruyen.com/"

/* TRUYENCHON */
const val BASE_TRUYEN_CHON = "https://truyenchon.com/"

/* LOVEHEAVEN */
const val BASE_LOVE_HEAVEN_MG_LIST = "https://loveheaven.net/manga-list.html"
const val BASE_LOVE_HEAVEN = "https://loveheaven.net/"
/**
 * Relative path ending in the query key, so a search term is appended directly.
 */
const val BASE_SEARCH_LOVE_HEAVEN = "app/manga/controllers/search.single.php?q="

/*MANGAJP*/
const val BASE_MANGA_JP = "https://manga1001.com/"

/* NETTRUYEN */
const val BASE_NET_TRUYEN = "https://www.nettruyen.com/"
/**
 * Relative path ending in keyword=, so the search term follows directly.
 */
const val BASE_SEARCH_NET_TRUYEN = "tim-truyen?keyword="

/* MangaKakalot */
const val BASE_MANGA_KAKALOT = "https://mangakakalot.com/"
/**
 * Full search address, unlike the relative search paths above.
 */
const val BASE_MANGA_KAKALOT_SEARCH = "https://mangakakalot.com/search/story/"

/* MANGANELO */
const val BASE_MANGA_NELO = "https://manganelo.com/"

/* MANGANETO */
const val BASE_MANGA_NETO = "https://readmanganato.com/"
