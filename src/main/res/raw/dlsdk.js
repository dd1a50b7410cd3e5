{
  "server": "http://localhost:8400/",
  "provider_entries": "com.sydato.gamesdk.pay.HeProvider,com.sydato.gamesdk.pay.EgameProvider",
  "providers": {
    "he": {
      "umen": "he",
      "giftDialogEnable": true,
      "skipPayDialogEnable": false,
      "hideMoreGameBtn": false,
      "moreGames": "http://localhost:8400/more",
      "paycodes": [
        {"key": "1", "fee": "10", "id": "001", "name": "优惠礼包"},
        {"key": "2", "fee": "19", "id": "002", "name": "优惠礼包"},
        {"key": "3", "fee": "2", "id": "003", "name": "金币20"},
        {"key": "4", "fee": "7", "id": "004", "name": "金币80"},
        {"key": "5", "fee": "15", "id": "005", "name": "金币190"}
      ]
    },
    "egame": {
      "umen": "egame",
      "giftDialogEnable": true,
      "skipPayDialogEnable": false,
      "hideMoreGameBtn": true,
      "paycodes": [
        {"key": "1", "fee": "10", "id": "TOOL1", "name": "优惠礼包"},
        {"key": "2", "fee": "19", "id": "TOOL2", "name": "优惠礼包"},
        {"key": "3", "fee": "2", "id": "TOOL3", "name": "金币20"},
        {"key": "4", "fee": "7", "id": "TOOL4", "name": "金币80"},
        {"key": "5", "fee": "15", "id": "TOOL5", "name": "金币190"}
      ]
    }
  }
}
