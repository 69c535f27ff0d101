package me.jalvavia.data.sales
