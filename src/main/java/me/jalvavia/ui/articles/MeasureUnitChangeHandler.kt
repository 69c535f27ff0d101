package me.jalvavia.ui.articles
